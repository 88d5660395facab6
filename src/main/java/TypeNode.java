/**
 * Value held by ChainNode and the type slots of DataflowNode. Nothing reads its members: the
 * stack-map work these nodes served is done by asm's ClassWriter (see ConstantPool).
 */
final class TypeNode {
}
