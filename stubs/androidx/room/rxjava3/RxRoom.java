/*
 * Stand-in for androidx.room:room-rxjava3's RxRoom, which no registry here serves: it holds only
 * createSingle(Callable), the one member the hand-written DAO implementations in
 * com.telnelor.database call, built on RxJava 3's Single.fromCallable.
 */
package androidx.room.rxjava3;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Single;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * Turns a DAO query callable into a Single. The callable runs on the subscribing thread, once per
 * subscription, so callers pick the thread with subscribeOn. A callable that throws fails the
 * Single with that exception; one that returns null (a single-row query that matched nothing)
 * fails it with a NoSuchElementException, since a Single cannot emit null.
 */
public final class RxRoom {

    private RxRoom() {
    }

    @NonNull
    public static <T> Single<T> createSingle(@NonNull final Callable<? extends T> callable) {
        return Single.fromCallable(() -> {
            final T result = callable.call();
            if (result == null) {
                throw new NoSuchElementException("Query returned empty result set");
            }
            return result;
        });
    }
}
