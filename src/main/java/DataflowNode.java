/**
 * A linked node pairing a name and index with declared, inferred and merged type slots.
 */
final class DataflowNode {
	TypeNode declared;
	TypeNode inferred;
	TypeNode merged;
	String name;
	int index;
	DataflowNode next;
}
