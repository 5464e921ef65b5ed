/* Stand-in for the outside yadda API: one operation of an editor batch. */
package pl.edu.sybeto.yadda.service2.editor;

public abstract class EditorOperation {
}
