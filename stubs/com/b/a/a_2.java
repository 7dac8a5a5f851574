// Stand-in for the crash reporter's kit (decompiled name com.b.a.a_2) that CableBayAppImpl hands to
// b.a.a.a.c_2.a. Reports nothing.
package com.b.a;

public class a_2 {
}
