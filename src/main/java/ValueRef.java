/**
 * Holds a constant-pool entry: a tag, its int, long or string payload, and a hash over the tag and
 * value, with next linking entries into a chain. Each setter fixes the tag and the hash, and the
 * copying constructor duplicates another entry under a new index. Hashes are masked to be
 * non-negative, so setInt(5) gives tag 3 and hash 8.
 */
final class ValueRef {
  int index;
  int tag;
  int intBits;
  long longBits;
  String text1;
  String text2;
  String text3;
  int hash;
  ValueRef next;

  ValueRef(int i, ValueRef o) {
    index = i;
    tag = o.tag;
    intBits = o.intBits;
    longBits = o.longBits;
    text1 = o.text1;
    text2 = o.text2;
    text3 = o.text3;
    hash = o.hash;
  }

  ValueRef(int i) {
    index = i;
  }

  ValueRef() {}

  final void setInt(int v) {
    tag = 3;
    intBits = v;
    hash = 0x7FFFFFFF & (tag + v);
  }

  final void setLong(long v) {
    tag = 5;
    longBits = v;
    hash = 0x7FFFFFFF & (tag + (int)v);
  }

  final void setFloat(float v) {
    tag = 4;
    intBits = Float.floatToIntBits(v);
    hash = 0x7FFFFFFF & (tag + (int)v);
  }

  final void setDouble(double v) {
    tag = 6;
    longBits = Double.doubleToLongBits(v);
    hash = 0x7FFFFFFF & (tag + (int)v);
  }

  final void setMemberRef(int t, String a, String b, String c) {
    tag = t;
    text1 = a;
    text2 = b;
    text3 = c;
    switch (t) {
      case 1:
      case 7:
      case 8:
      case 13:
        hash = 0x7FFFFFFF & (t + a.hashCode());
        break;
      case 12:
        hash = 0x7FFFFFFF & (t + a.hashCode() * b.hashCode());
        break;
      default:
        hash = 0x7FFFFFFF & (t + a.hashCode() * b.hashCode() * c.hashCode());
    }
  }
}
