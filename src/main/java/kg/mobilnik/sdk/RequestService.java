/*
 * Runs one API command off the main thread and hands its JSON result to a success or an error
 * callback on the main thread. post stores the command and parameters and wraps doInBackground in
 * a deferred observable, then subscribes it on the io scheduler, and onPostExecute routes the
 * result by its "result" field. post must come before then, because then uses the observable that
 * post builds. error only stores a callback that is read when the result arrives, so it can follow
 * then when the chain is called on the main thread.
 */
package kg.mobilnik.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class RequestService {
    /**
     * Called only when the result's "result" field equals 0.
     */
    private Then thenRunnable;
    /**
     * Called when "result" is anything other than 0, including the -1 and -100 error objects built
     * here.
     */
    private Then thenError;
    private JSONObject mParams;
    /**
     * Only the subscriber from the latest call to then, which is the one cancel unsubscribes.
     */
    private Subscriber<JSONObject> subscriber;
    private Observable<JSONObject> observable;
    private String mCommand;

    private ArrayList<Subscriber<JSONObject>> subscribers = new ArrayList<>();

    public RequestService() {
    }

    public RequestService post(String command, JSONObject params) {

        mCommand = command;
        mParams = params;

        // runApiCommand writes a "client" key into the parameters and serializes them, so they
        // must not be null.
        if (mParams == null) {
            mParams = new JSONObject();
        }

        // Deferring means nothing is sent until then subscribes, and each subscription makes its
        // own call to doInBackground.
        observable = Observable.defer(new Func0<Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call() {
                try {
                    return Observable.just(doInBackground());
                } catch (Exception e) {
                    // A thrown exception reaches onError, which turns it into a result of -100.
                    throw OnErrorThrowable.from(e);
                }
            }
        });
        return this;
    }

    public RequestService then(Then thenRunnable) {
        this.thenRunnable = thenRunnable;
        // Every call to then makes a new subscription, so calling then twice sends the request
        // twice.
        subscriber = new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                JSONObject json = new JSONObject();
                Utils.safePut(json, "result", -100);
                Utils.safePut(json, "message", e.getMessage());
                onPostExecute(json);
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                onPostExecute(jsonObject);
            }
        };
        subscribers.add(subscriber);
        // The blocking network calls and the one-second polling sleeps run on an io thread, while
        // onNext and onError run on the main thread.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(subscriber);
        return this;
    }

    /**
     * Sends the command, and if the reply carries "job_id" it polls "call/job.check/" until the
     * job finishes; a null reply becomes a result of -1.
     */
    private JSONObject doInBackground() {

        JSONObject response = Utils.runApiCommand(mCommand, mParams);
        if (response != null) {
            // long-running commands return a job id that is polled until its status changes or a check fails
            if (response.has("job_id")) {
                // Polls once a second; the loop goes on while both "result" and "status" in the
                // check reply are 0, so a reply with result 0 and status 1 ends it and becomes the
                // returned response.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The first reply, job_id included, is sent as the check parameters each time,
                    // because response changes only when the loop ends.
                    JSONObject checkResponse = Utils.runApiCommand("call/job.check/", response);
                    if (checkResponse == null || !Utils.safeGet(checkResponse, "result", 0).equals(0)
                            || !Utils.safeGet(checkResponse, "status", 0).equals(0)) {
                        response = checkResponse;
                        break;
                    }
                }
            }
            // A null check reply leaves response null and falls through to the error object below.
            if (response != null)
                return response;
        }
        JSONObject json = new JSONObject();
        Utils.safePut(json, "result", -1);
        Utils.safePut(json, "message", "Ошибка при получении данных");
        return json;
    }

    private void onPostExecute(JSONObject result) {
        Log.d(Utils.TAG, String.format("%s - %s: %s", mCommand, "Received", result.toString()));
        // A missing "result" counts as -100, so it goes to the error callback.
        int iResult = (int) Utils.safeGet(result, "result", -100);
        if (iResult != 0) {
            if (thenError != null) {
                thenError.run(result);
            }
        } else {
            // The success callback gets the payload without the "result" key; the boolean it
            // returns is ignored.
            result.remove("result");
            if (thenRunnable != null) {
                thenRunnable.run(result);
            }
        }
    }

    public RequestService error(Then then) {
        thenError = then;
        return this;
    }

    /**
     * A subscription made by an earlier call to then is left running.
     */
    public void cancel() {
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
    }
}
