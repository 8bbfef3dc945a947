// Stand-in for the common library's test attribute, which is not available here; the launcher
// reads none of its members.
package com.zenrano.xcommon.type;

public class CTestAttribute {
}
