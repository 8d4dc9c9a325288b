package com.motorola.io;

/**
 * Stand-in for the Motorola file connection, the JSR-75 one under the Motorola name.
 */
public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
