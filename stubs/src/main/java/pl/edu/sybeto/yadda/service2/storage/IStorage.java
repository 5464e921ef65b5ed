/* Stand-in for the outside yadda API: the storage's batch modes. */
package pl.edu.sybeto.yadda.service2.storage;

public interface IStorage {
    enum EXECUTION_MODE {
        SEQUENTIAL
    }
}
