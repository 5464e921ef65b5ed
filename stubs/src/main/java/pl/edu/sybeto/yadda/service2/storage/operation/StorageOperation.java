/* Stand-in for the outside yadda API: one operation of a storage batch. */
package pl.edu.sybeto.yadda.service2.storage.operation;

public abstract class StorageOperation {
}
