/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.brivofen;

public final class BrivoFen_ComponentTreeDeps {
}
