/*
 * Runs per-item operations one at a time. enqueue adds an Operation to the operations list, and
 * startNext submits the first pending one to the ImageLoader taken from app.getSettings(). The
 * loader's result comes back through onResult and onTaskDone, which report to listeners on the
 * main looper, remove the operation and start the next one. The operations list, currentOperation
 * and task are shared state guarded by synchronized (operations). A foreground OperationService is
 * started when an operation is queued and stopped once nothing is pending or running.
 */
package com.priravel.browser.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import com.priravel.browser.app.AppComponents;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.MediaWrapper;
import com.priravel.browser.util.ResultListener;

public class OperationManager {



    /**
     * Path of the running operation's item, or null when nothing runs.
     */
    public String currentTaskName = null;



    private final Handler mainHandler;



    private final ImageLoader executor;

    private final ArrayList<Operation> operations;

    private Handler delayedHandler;

    /**
     * Keys are weak, so a listener not held elsewhere can vanish without removeListener.
     */
    private final WeakHashMap<OperationListener, Object> listeners;



    private final AppComponents app;



    private Operation currentOperation;

    /**
     * Result handle of the running operation, matched by identity in onResult.
     */
    private LoadResult<DataItem> task;





    class DelayedHandler extends Handler {



	DelayedHandler(Looper looper)

	{

	    super(looper);

	}



	@Override

	public void handleMessage(Message msg2)

	{



	    // Each message is sent again to this same handler after 1000 ms, with what 0 and the same
	    // operation, so one message keeps repeating every second.
	    Operation op = (Operation) msg2.obj;

	    Message msg = new Message();

	    {

		msg.what = 0;

		msg.obj = op;

	    }



	    delayedHandler.sendMessageDelayed(msg, 1000);



	    super.handleMessage(msg2);

	}

    }





    public OperationManager(AppComponents app)

    {

	this.app = app;

	this.executor = app.getSettings();

	operations = new ArrayList<Operation>();



	listeners = new WeakHashMap<OperationListener, Object>();

	mainHandler = new Handler(app.getMainLooper());

	delayedHandler = new DelayedHandler(app.getMainLooper());

    }

    public interface OperationListener {



	void onOperationAdded(Operation op);



	void onOperationFailed(Operation op, int result);



	void onOperationFinished(Operation op, DataItem item);



    }



    private class OperationResultLogger implements ResultListener<Bitmap> {

	private final BitmapItem item;



	OperationResultLogger(BitmapItem item)

	{

	    this.item = item;

	}



	@Override

	public void onResult(LoadResult<Bitmap> result)

	{

	    Bitmap bitmap = result.getResult();

	    if (bitmap != null) {



		Log.i("JSOperationService", "operation succesfully " + bitmap);



	    } else {

		Log.i("JSOperationService", "operation failed " + item);

	    }



	}

    }



    public class Operation implements ResultListener<DataItem>,

	ImageLoader.ExecutionCallback {



	private final BitmapItem item;

	// 0 pending, 1 handling, 2 finished, -1 failed, -8 cancelled

	private volatile int state;

	/**
	 * Type 10 submits createThumbnailLoader, 20 works on the parent FolderMediaSet, 30 flips the
	 * favorite flag and 40 submits createBitmapLoader.
	 */
	private int operationType;

	private long startTime = -1;

        /**
         * Read only by type 20, where 1 selects isSelectionFavorite instead of removeItems.
         */
        private Integer extra;



	Operation(BitmapItem item, int type, Integer extra)

	{

	    this.item = MediaWrapper.wrap(item);

	    operationType = type;

        this.extra = extra;

	}



	public int getState()

	{

	    return state;



	}



	public String getPath()

	{

	    return item.path.toString();

	}



	public int getType()

	{

	    return operationType;

	}



	public DataItem run2(ImageLoader.ExecutionContext context)

	{

	    // Phase 2 is set while working and reset to 0 at the end. The state moves to 1 now and
	    // then to 2 or -1 according to success.
	    context.setPhase(2);

	    state = 1;

	    // success starts true, so type 10 and any unlisted type end as finished even without a
	    // loader, while type 40 fails without one.
	    boolean success = true;

	    if (operationType == 10) {



		ImageLoader.ExecutionCallback loader =

		    ((MediaItem) item)

		    .createThumbnailLoader(4);

		if (loader != null) {



		    ResultListener listener = new OperationResultLogger(item);

		    // The loader runs as a separate job whose bitmap only reaches OperationResultLogger's
		    // log, so state 2 here means submitted, not loaded.
		    executor.submit(loader, listener);



		    success = true;

		}

	    } else if (operationType == 20) {

            // The parent set is the object stored at the item's parent path.
            FolderMediaSet parent = (FolderMediaSet) ((MediaItem) item).getPath().getParent().getObject();



            MediaItem[] removingItems = new MediaItem[]{((MediaItem) item)};



            // The null check keeps the Integer from being unboxed when no extra was given.
            if (extra != null && extra == 1) {

                success = parent.isSelectionFavorite(removingItems);

                if (success) {

                    ((MediaItem) item).setLinkedItem(null);

                }

            } else {

                success = parent.removeItems(removingItems);

            }



	    } else if (operationType == 30) {

            // Reads the current favorite flag and writes its opposite; success is what setFavorite
            // returns.
            boolean isFavorite = ((MediaItem)item).loadFavorite();

            success = ((MediaItem)item).setFavorite(!isFavorite);

	   } else if (operationType == 40) {

            ImageLoader.ExecutionCallback loader =

                    ((MediaItem) item)

                    .createBitmapLoader(7);

            if (loader != null) {



                ResultListener listener = new OperationResultLogger(item);

                executor.submit(loader, listener);



                success = true;

            } else {

                success = false;

            }



        }

	    state = success ? 2 : -1;

	    context.setPhase(0);

	    return item;

	}







    @Override

    public Object execute(ImageLoader.ExecutionContext context)

    {

	return run2(context);

    }



    @Override

	public void onResult(LoadResult<DataItem> result)

	{



	    // Completions that are not the current task are ignored. The lock waits for startNext,
	    // which stores task only after submit returns, and a job can finish before that.
	    synchronized (operations) {
	    if (result == task) {

		onTaskDone(this, result);

	    }
	    }

	}



    }



    private void onTaskDone(Operation op, LoadResult<DataItem> item)

    {

	synchronized (operations) {

	    DataItem obj = (DataItem) item.getResult();

	    int result = op.state;



	    // A cancelled result overrides with -8 whatever state run2 set.
	    if (item.isCancelled()) {

		result = -8;

	    }

	    op.state = result;



	    if (result == 2) {

		notifyFinished(op, obj);

		// The index is checked before the operation is removed, so the foreground stops only when
		// this was the last operation in the list.
		if (operations.indexOf(op) == (operations.size() - 1)) {

		    stopForegroundIfIdle();

		}

	    } else {

		notifyFailed(op, result);



	    }



	    // Removing the operation and clearing current and task before startNext lets the next
	    // pending operation be submitted within the same lock.
	    operations.remove(op);

	    currentOperation = null;

	    task = null;

	    startNext();

	}



    }



    private void notifyAdded(final Operation op)

    {

	mainHandler.post(new Runnable() {

		@Override

		public void run()

		{

		    for (Iterator<OperationListener> iterator =

			listeners.keySet().iterator(); iterator.hasNext();) {

			OperationListener listener = iterator.next();

			listener.onOperationAdded(op);

		    }

		}

	    });



    }



    private void notifyFailed(final Operation op, final int errorCode)

    {

	Message msg1 = new Message();



	{

	    msg1.what = 0;

	    msg1.obj = op;

	    msg1.arg1 = errorCode;

	}



	mainHandler.post(new Runnable() {

		@Override

		public void run()

		{

		    for (Iterator<OperationListener> iterator =

			listeners.keySet().iterator(); iterator.hasNext();) {

			OperationListener listener = iterator.next();

			listener.onOperationFailed(op, errorCode);

		    }

		}

	    });



	// For failures, this is where the foreground stops when the operation is last in the list.
	if (operations.indexOf(op) == (operations.size() - 1)) {

	    stopForegroundIfIdle();

	}



    }



    private void notifyFinished(final Operation op, final DataItem item)

    {

	Message msg1 = new Message();

	{

	    msg1.what = 0;

	    msg1.obj = op;

	    msg1.arg1 = 2;



	}



	mainHandler.post(new Runnable() {

		@Override

		public void run()

		{

		    for (Iterator<OperationListener> iterator =

			listeners.keySet().iterator(); iterator.hasNext();) {

			OperationListener listener = iterator.next();

			listener.onOperationFinished(op, item);

		    }

		}

	    });

    }



    private void startNext()

    {

	// Only one operation runs at a time; a call while one is running just logs.
	if (currentOperation != null) {

	    Log.w("JSOperationService", "there is a task is running: "

		  + currentOperation);

	    return;



	}

	// Picks the first pending operation in list order, which serves as both the job and its result
	// listener.
	for (int i = 0; i < operations.size(); i++) {

	    Operation op = operations.get(i);

	    if (op.state == 0) {

		Log.v("JSOperationService", "start operation : " + op);

		currentOperation = op;
		currentTaskName = currentOperation.getPath();
		task = executor.submit(op, op);

		break;



	    }

	}

	if (currentOperation == null) {

	    currentTaskName = null;

	    Log.v("JSOperationService", "there is no task to run");



	}



    }



    public void addListener(OperationListener listener)

    {

	if (!listeners.containsKey(listener))

	    listeners.put(listener, null);

    }



    public void removeListener(OperationListener listener)

    {

	if (listeners.containsKey(listener))

	    listeners.remove(listener);

    }



    public Operation findOperation(BitmapItem item)

    {

	synchronized (operations) {

	    for (int i = 0; i < operations.size(); i++) {

		Operation op = operations.get(i);

		// Matches by reference and skips failed or cancelled operations, so a finished one with
		// state 2 still counts.
		if (op.item == item) {

		    if (op.getState() >= 0) {

			return op;

		    }



		}

	    }

	    return null;

	}

    }



    public Operation enqueue(BitmapItem item, int type)

    {

        return enqueueWithExtra(item, type, null);

    }



    public Operation enqueueWithExtra(BitmapItem item, int type, Integer extra)

    {

        Operation op = new Operation(item, type, extra);

        synchronized (operations) {

            // When an operation for the same item is pending, running or finished, nothing is
            // queued, and the returned Operation is never started.
            if (operations.size() == 0 || findOperation(item) == null) {

                operations.add(op);

                startServiceIfNeeded();

                notifyAdded(op);

                startNext();

            }

            return op;

        }

    }

    private boolean hasActiveOperation() {

	synchronized (operations) {

	    for (int i = 0; i < operations.size(); ++i) {

		Operation op = operations.get(i);

		int state = op.state;

		if (state == 0 || state == 1) {

		    return true;

		}

	    }

	    return false;

	}

    }



    private void startServiceIfNeeded() {

	if (hasActiveOperation()) {

	    Context c = app.getAppContext();

	    // ContextCompat starts it as a foreground service on platforms that require this and as a
	    // plain service otherwise.
	    ContextCompat.startForegroundService(c, new Intent(c

		    , OperationService.class));

	}

    }



    private void stopServiceIfIdle() {

	if (!hasActiveOperation()) {

	    Context c = app.getAppContext();

	    c.stopService(new Intent(c, OperationService.class));

	}

    }



    private void stopForegroundIfIdle() {

	// instance is set only while the service exists; stopForeground(true) also removes its
	// notification.
	if (OperationService.instance != null) {

	    OperationService.instance.stopForeground(true);

	}

	stopServiceIfIdle();

    }



}
