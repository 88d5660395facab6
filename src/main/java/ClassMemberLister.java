final class ClassMemberLister implements Runnable {

	private final AssemblyEditor project;

	ClassMemberLister(final AssemblyEditor project) {
		this.project = project;
	}

	/**
	 * Rebuilds the list from scratch, one "name(info)" line per member, in member order.
	 */
	public final void run() {
		project.fieldList.clear();
		String[] string = project.project.getFieldNames();

		for (int i = 0; i < string.length; ++i)
			project.fieldList.addItem(new StringBuffer().append(
					string[i]).append("(").append(project.project.getFieldDescriptor(i))
					.append(")").toString());
		
	}
	
}
