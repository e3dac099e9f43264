/*
 * Runs one HTTPRequest off the UI thread and reports back on it, showing either a caller-supplied
 * view or a ProgressDialog while it works. Subclasses supply the request through getRequest and
 * receive either onResult or onException in onPostExecute. A NetworkException raised in the
 * background is kept in a field rather than thrown, because AsyncTask cannot pass it across
 * threads.
 */
package com.norridex.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.util.download.HTTPRequest;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import org.jetbrains.annotations.Nullable;

public abstract class TaskLoader<Result> extends AsyncTask<Void, Void, Result> {
    private Context context;
    private ProgressDialog dialog;
    private View loadView;
    private NetworkException networkException;

    public TaskLoader(Context context) {
        this(context, null);
    }

    public TaskLoader(Context context, @Nullable View loadView) {
        this.context = context;
        this.loadView = loadView;
    }

    protected String getLoadMessage() {
        return "Loading...";
    }

    @Override
    protected void onPreExecute() {
        if(loadView != null) {
            loadView.setVisibility(View.VISIBLE);
        } else {
            // Without a load view a dialog is shown. Cancelling it cancels the task, which then
            // ends in onCancelled instead of onPostExecute, so neither onResult nor onException
            // runs.
            dialog = new ProgressDialog(context);
            dialog.setMessage(this.getLoadMessage());
            dialog.setCancelable(isCancelable());
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        networkException = null;
    }

    protected boolean isCancelable() {
        return true;
    }

    @Override
    protected final Result doInBackground(Void... params) {
        Result rc = null;
        try {
            rc = doInBackground();
        } catch (NetworkException e) {
            // On a NetworkException the result stays null. onPostExecute checks networkException
            // first, so a null result on its own never signals failure.
            networkException = e;
        }
        return rc;
    }

    protected Result doInBackground() throws NetworkException {
        // getRequest is called here, on the background thread, so subclasses may do blocking work
        // while building the request.
        return HTTPRequestSender.sendRequest(getRequest());
    }

    @Override
    protected void onCancelled() {
        removeProgressBar();
    }

    @Override
    protected final void onPostExecute(Result result) {
        removeProgressBar();
        if (networkException != null) {
            onException(networkException);
        } else {
            onResult(result);
        }
    }

    private void removeProgressBar() {
        if (loadView != null) {
            loadView.setVisibility(View.GONE);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected abstract HTTPRequest<Result> getRequest() throws NetworkException;

    protected abstract void onException(NetworkException exception);

    protected abstract void onResult(Result result);
}
