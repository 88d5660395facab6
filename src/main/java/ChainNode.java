/**
 * Singly linked node that pairs an index with a TypeNode value.
 */
final class ChainNode {
  int index;
  TypeNode value;
  ChainNode next;
}
