/* Stand-in for the outside yadda API: the editor's batch modes. */
package pl.edu.sybeto.yadda.service2.editor;

public interface IEditor {
    enum EXECUTION_MODE {
        SEQUENTIAL
    }
}
