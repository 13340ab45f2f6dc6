/*
 * Prints an HTML string through the Android print framework. print loads the HTML into an
 * off-screen WebView, and once the page has loaded, doPrint hands a print adapter to the
 * PrintManager. That adapter forwards every callback to the WebView's own print adapter and
 * destroys the WebView when the job finishes. If no print service is returned, a toast reports the
 * failure instead.
 */
package com.elderen.android.rmk.shared.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elderen.android.sdk.R;

public class PrintHelper {

    public static void print(final Context context, final String jobName, final String htmlBody) {

        WebView webView = new WebView(context);
        // Printing starts only in onPageFinished, after the HTML has loaded into the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintHelper.doPrint(context, webView, jobName);
            }
        });

        webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
    }

    private static void doPrint(final Context context, final WebView webView, final String jobName) {
        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            final PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
                // The WebView's own adapter is created when this wrapper is built inside doPrint,
                // which runs only after the page has loaded.
                private final PrintDocumentAdapter mWrappedInstance = webView.createPrintDocumentAdapter();

                @Override
                public void onStart() {
                    mWrappedInstance.onStart();
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes,
                                     PrintAttributes newAttributes,
                                     CancellationSignal cancellationSignal,
                                     LayoutResultCallback callback,
                                     Bundle extras) {
                    mWrappedInstance.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
                }

                @Override
                public void onWrite(PageRange[] pages,
                                    ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal,
                                    WriteResultCallback callback) {
                    mWrappedInstance.onWrite(pages, destination, cancellationSignal, callback);
                }

                // onFinish is the adapter's last callback, so the WebView is destroyed only after
                // the print framework is done with it.
                @Override
                public void onFinish() {
                    mWrappedInstance.onFinish();
                    webView.destroy();
                }
            };
            printManager.print(jobName, printAdapter, null);
        } else
            Toast.makeText(context, context.getString(R.string.msg_print_failure), Toast.LENGTH_LONG).show();
    }
}
