/**
 * Fills the method list with the methods whose name and descriptor, or whose disassembled code,
 * contain the search text, and maps the list rows back to method indices.
 */
final class SearchTask {
	private int[] found;

	SearchTask(AssemblyEditor owner, String text) {
		FileStore project = owner.project;
		String[] names = project.getMethodNames();
		int[] matches = new int[names.length];
		int count = 0;
		owner.methodList.clear();
		SourceGenerator generator = new SourceGenerator(project);
		for (int i = 0; i < names.length; i++) {
			// Matching runs on the same text the list shows, name followed by descriptor, so a
			// descriptor fragment also matches.
			String row = names[i] + project.getMethodDescriptor(i);
			int[] code = project.getCode(i);
			if (row.indexOf(text) >= 0
					|| code != null && generator.disassemble(code).indexOf(text) >= 0) {
				matches[count++] = i;
				owner.methodList.addItem(row);
			}
		}
		// Trimmed so found.length equals the number of list rows, which mapIndex relies on.
		found = new int[count];
		System.arraycopy(matches, 0, found, 0, count);
	}

	/** The method index of a list row, or -1 when the row shows no method. */
	final int mapIndex(int row) {
		return row >= 0 && row < found.length ? found[row] : -1;
	}
}
