/*
 * Runnable that logs and then reloads the masters list from the masterData held by the fetch
 * task's masters screen.
 */
package lorsadex.app;

public class UpdateListTask implements Runnable {
    public final MyMasters.FetchMastersTask holder;

    public UpdateListTask(MyMasters.FetchMastersTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
    	holder.masters.logDebug("Updating List with Server info");
    	holder.masters.loadMasters(holder.masters.masterData, true);
    }
}
