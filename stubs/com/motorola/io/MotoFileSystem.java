package com.motorola.io;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stand-in for a Motorola phone's "file:" connections. Given to MicroEmulator with
 * "--impl com.motorola.io.MotoFileSystem", it registers MicroEmulator's JSR-75 file system (root
 * ${user.home}/.microemulator/filesystem) and hands every Connector.open("file:///...") on to it,
 * returning the connection as a com.motorola.io.FileConnection.
 */
public class MotoFileSystem extends org.microemu.cldc.file.FileSystem {
    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                final Connection c = files.open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] {FileConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        try {
                            return m.invoke(c, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                });
            }
        });
    }
}
