/*
 * Wraps a Then so replies that start a background job are followed until the job ends. A reply
 * without "job_id" goes to the wrapped Then at once. Otherwise the same reply is posted to
 * job.check every 3 seconds, and results are observed on the Android main thread. The first check
 * whose status is not 0, or the first error, stops polling and goes to the wrapped Then.
 */
package kg.mobilnik.sdk;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Poll implements Then {

    private final Then then;

    public Poll(Then then) {
        this.then = then;
    }

    @Override
    public boolean run(final JSONObject response) {

        // Returns true for an immediate pass-through and false when polling starts, in which case
        // the result reaches then later.
        if (!response.has("job_id")) {
            then.run(response);
            return  true;
        }

        // checks the job status every 3 seconds
        Observable<JSONObject> request = Observable.interval(3, 3, TimeUnit.SECONDS).flatMap(new Func1<Long, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(Long l) {
                // Sends the whole original reply, including its job_id, as the parameters of each
                // check.
                return Observable.just(Utils.runApiCommand("call/job.check/", response));
            }
        }).replay(1).refCount();

        Subscriber<JSONObject> alarmSubscriber = new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                JSONObject json = new JSONObject();
                Utils.safePut(json, "result", -100);
                Utils.safePut(json, "message", e.getMessage());
                then.run(json);
            }

            @Override
            public void onNext(JSONObject response) {
                // a status other than 0 means the job has finished
                if (!Utils.safeGet(response, "status", -1).equals(0)) {
                    // Unsubscribing stops the interval. An error ends polling and calls then with
                    // a "result" of -100 and the error's message, as RequestService does.
                    unsubscribe();
                    then.run(response);
                }
            }
        };

        request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(alarmSubscriber);

        return false;
    }

}
