/**
 * Refills the method list of the current class.
 */
final class ListRefreshTask implements Runnable {
    /**
     * The editor whose list is refreshed.
     */
    private final AssemblyEditor owner;

    /**
     * Creates a new `ListRefreshTask' object.
     * 
     * @param cp The editor to refresh.
     */
    ListRefreshTask(final AssemblyEditor cp) {
        owner = cp;
    }

    public final void run() {
        // Replace the method list's title with that of the current class.
        owner.methodList.setTitle(owner.project.getClassName());
        // Clear the list and add every member again.
        owner.methodList.clear();
        final String[] names = owner.project.getMethodNames();
        for (int i = 0; i < names.length; ++i) {
            // When the list is filtered, row i takes its descriptor from the member at
            // filter.mapIndex(i).
            owner.methodList.addItem(new StringBuffer().append(names[i]).append(owner.project.getMethodDescriptor(owner.filtered ? owner.filter.mapIndex(i) : i)).toString());
        }
    }
}
