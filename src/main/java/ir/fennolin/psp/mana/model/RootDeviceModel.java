package ir.fennolin.psp.mana.model;

/**
 * The server's record of a rooted or debuggable device that accepted the risk. Callers only check
 * whether one came back, so no field is read.
 */
public class RootDeviceModel {
}
