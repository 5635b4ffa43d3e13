/*
 * Stand-in for the host platform's status of an opened bill.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
