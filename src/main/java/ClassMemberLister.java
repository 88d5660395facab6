/**
 * Refills the owner's field list with one line per project field, made of the field name followed
 * by its descriptor in parentheses; the descriptor is fetched by the same index.
 */
final class ClassMemberLister implements Runnable {

	private final AssemblyEditor owner;

	ClassMemberLister(final AssemblyEditor owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.fieldList.clear();
		String[] names = owner.project.getFieldNames();

		for (int i = 0; i < names.length; ++i)
			owner.fieldList.addItem(new StringBuffer().append(
					names[i]).append("(").append(owner.project.getFieldDescriptor(i))
					.append(")").toString());
		
	}
	
}
