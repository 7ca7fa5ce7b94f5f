/*
 * Stand-in for the device's native library loader: runs the app on Robolectric, where
 * System.load of libzplatform.so and libzcryptoplugin_android.so becomes a no-op (as Robolectric
 * already makes System.loadLibrary), and the engine stand-ins' state starts fresh for each test.
 */
package com.zalsario.zsystem.stubs;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.Function;

public class StubRunner extends RobolectricTestRunner
{
    public StubRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors()
    {
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new SystemLoadInterceptor());
        return interceptors;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable
    {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        for (Class<?> stub : new Class<?>[] {ShadowPssActivity.class, ShadowZActivityVideo.class, ShadowZPlatformCamPreviewCallback.class})
            sandbox.bootstrappedClass(stub).getMethod("reset").invoke(null);
    }

    /** Makes System.load(path) do nothing: the native libraries are not there. */
    public static class SystemLoadInterceptor extends Interceptor
    {
        public SystemLoadInterceptor()
        {
            super(new MethodRef("java.lang.System", "load"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature)
        {
            return returnDefaultValue(methodSignature);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
        {
            // Here System.load returns without loading anything, unlike the JDK's, which loads the
            // library or throws UnsatisfiedLinkError.
            MethodHandle nothing = MethodHandles.constant(Void.class, null).asType(MethodType.methodType(void.class));
            return MethodHandles.dropArguments(nothing, 0, type.parameterArray());
        }
    }
}
