package ca.weblite.ocr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The conversion queue. Every item of an added job is submitted to one worker thread, so items
 * are converted one at a time in the order they were added. Observers hear of an added job after
 * notifyObservers().
 */
public class OCRJobQueue extends Observable {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<OCRJob.Item> items = new ArrayList<OCRJob.Item>();

    public synchronized OCRJobQueue add(OCRJob job){
        for ( OCRJob.Item item : job.getInputFiles() ){
            items.add(item);
            item.submit(executor);
        }
        setChanged();
        return this;
    }

    /**
     * Every item added so far, finished ones included.
     */
    public synchronized List<OCRJob.Item> items(){
        return Collections.unmodifiableList(new ArrayList<OCRJob.Item>(items));
    }

    /**
     * Accepts no more jobs; the items already added still run.
     */
    public void shutdown(){
        executor.shutdown();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
