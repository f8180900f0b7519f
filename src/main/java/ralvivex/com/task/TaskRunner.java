package ralvivex.com.task;

import android.content.Context;

/**
 * Runs the given task right away on the calling thread.
 */
public class TaskRunner {

    public TaskRunner(Context context) {

    }

    /**
     * The task runs synchronously before this returns; a null task is ignored.
     */
    public void execute(final Runnable task) {
        if (task != null) {
            task.run();
        }
    }

}
