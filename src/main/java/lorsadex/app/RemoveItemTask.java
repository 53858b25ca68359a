/*
 * Runnable that removes the masters screen's selected master from that screen's list adapter.
 */
package lorsadex.app;

public class RemoveItemTask implements Runnable {
    public final MyMasters.ItemRemover holder;

    public RemoveItemTask(MyMasters.ItemRemover holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.masters.masterAdapter.remove(holder.masters.selectedMaster);
    }
}
