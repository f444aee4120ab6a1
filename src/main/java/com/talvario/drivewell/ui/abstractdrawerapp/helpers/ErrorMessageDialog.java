/*
 * Turns an app-server response into a localized, HTML-formatted error text and shows it either
 * inline in views the caller supplies or in a cancelable alert dialog. Both showInline and
 * showDialog first treat an httpCode of -1 as a network failure and use a dedicated string for it.
 * Otherwise they load string-array resources and pass them to resolveMessage. That method may
 * rewrite the response's error code from its conflict fields and then uses the code as an index
 * into the array.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerResponse;

public final class ErrorMessageDialog<T extends AppServerResponse> {
    public final String label;
    private String[] messages;

    public ErrorMessageDialog(String label) {
        this.label = label;
    }

    /**
     * Returns messages[errorCode] parsed as HTML, or null when there is no errorResult, no array,
     * or a code outside 1..length-1, so index 0 is never used. For codes 1 and 7 that carry
     * conflict fields, the response's errorCode is overwritten in place, so a later call on the
     * same response sees the rewritten code.
     */
    private Spanned resolveMessage(T response, String[] messages) {
        // Check to see if there is an error message
        this.messages = messages;
        Spanned resultSrt = null;
        int errorCode = -1;
        if (response.errorResult != null) {
            errorCode = response.errorResult.errorCode.getKey();
            // Check to see if there is some conflict field error (about uniqueness of
            // user or email)
            if ((errorCode == 1 ||
                    errorCode == 7) &&
                    response.errorResult.errorInfo != null &&
                    response.errorResult.errorInfo.conflictFields != null) {
                // build list of conflict fields
                for (String cf : response.errorResult.errorInfo.conflictFields) {
                    // Fields are checked in order and each match overwrites the code, so for
                    // conflictFields ["username", "email"] the code ends as ALREADY_REGISTERED.
                    if ("username".equals(cf)) {
                        response.errorResult.errorCode = AppServerErrorCode.UNIQUENESS_FAILURE;
                    }
                    if ("email".equals(cf)) {
                        response.errorResult.errorCode = AppServerErrorCode.ALREADY_REGISTERED;
                    }
                }

                // The key is read again so the message index follows the rewritten code rather
                // than the original 1 or 7.
                errorCode = response.errorResult.errorCode.getKey();
            }

            // Example: with a five-entry array, codes 1 to 4 select a message, while code 5 or -1
            // leaves the result null.
            if (messages != null && errorCode > 0 && errorCode < messages.length) {
                resultSrt = Html.fromHtml(messages[errorCode]);
            }
        }

        return resultSrt;
    }

    /**
     * The link and message view are always made visible. The summary view is hidden on a network
     * failure; otherwise it shows text from the summary array, looked up with the same error code.
     */
    public void showInline(Context context, T response, ViewGroup link, TextView summaryView, TextView messageView, int messagesId,
                           int networkErrorMessageId, int summaryMsgId) {
        // An HTTP code of -1 means a network error (no response)
        if (response.httpCode == -1) {
            messageView.setText(context.getString(networkErrorMessageId));
            link.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            final String[] arrayMessages = context.getResources().getStringArray(messagesId);
            final String[] arraySummary = context.getResources().getStringArray(summaryMsgId);

            // The message array is resolved first, so any conflict-field rewrite has already
            // happened when the summary array is resolved, and both use the same index.
            Spanned messageSpanned = resolveMessage(response, arrayMessages);
            Spanned summarySpanned = resolveMessage(response, arraySummary);

            messageView.setText(messageSpanned);
            link.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);

            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(summarySpanned);
        }
    }

    /**
     * titleId goes straight to setTitle as a resource id, while buttonId is resolved with
     * getString first. The dialog closes on a back press or a button tap.
     */
    public void showDialog(Context context, T response, int messagesId, int buttonId, int titleId, int networkErrorMessageId) {
        Spanned resultSrt = null;
        // An HTTP code of -1 means a network error (no response)
        if (response.httpCode == -1) {
            // Here the network message is parsed as HTML, whereas showInline sets the plain
            // string.
            resultSrt = Html.fromHtml(context.getString(networkErrorMessageId));
        } else {
            final String[] messages = context.getResources().getStringArray(messagesId);
            resultSrt = resolveMessage(response, messages);
        }

        // let's show what happened with the user
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(resultSrt);
        builder.setCancelable(true);
        // DismissListener cancels the dialog when the button is tapped.
        builder.setPositiveButton(context.getString(buttonId), new DismissListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
