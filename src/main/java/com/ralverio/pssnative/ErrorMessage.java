package com.ralverio.pssnative;

/** One language's text for the dialog shown when the store app is missing.
*/
class ErrorMessage
{
    /**
     * The dialog texts for one language, fixed once the object is built.
     */
    final String language;
    final String title;
    final String message;
    final String buttonLabel;

    ErrorMessage(String language, String title, String message, String buttonLabel)
    {
        this.language = language;
        this.title = title;
        this.message = message;
        this.buttonLabel = buttonLabel;
    }
}
