/* Stand-in for the outside yadda API: how a save treats an object that exists. */
package pl.edu.sybeto.yadda.service3.storage.operation;

public enum SavePolicy {
    UPDATE_IF_EXISTS
}
