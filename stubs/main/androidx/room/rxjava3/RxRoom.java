/*
 * Stand-in for room-rxjava3's RxRoom, which Maven Central does not serve: only the member the
 * project's DAOs call, written here for this project.
 */
package androidx.room.rxjava3;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

public final class RxRoom {
    private RxRoom() {
    }

    /**
     * Runs the query on subscribe and again each time Room's InvalidationTracker reports a change
     * to one of the tables; a null result emits nothing.
     */
    public static <T> Observable<T> createObservable(RoomDatabase database, boolean inTransaction, String[] tableNames, Callable<T> callable) {
        Scheduler scheduler = Schedulers.from(inTransaction ? database.getTransactionExecutor() : database.getQueryExecutor());
        Observable<Set<String>> changes = Observable.create(emitter -> {
            InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(tables);
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            emitter.setCancellable(() -> database.getInvalidationTracker().removeObserver(observer));
            emitter.onNext(Collections.emptySet());
        });
        return changes.subscribeOn(scheduler).unsubscribeOn(scheduler).observeOn(scheduler)
                .concatMapMaybe(tables -> Maybe.fromCallable(callable));
    }
}
