/*
 * Stand-in for Chaquopy's PyObject (com.chaquo.python.PyObject), here only a Python module of the
 * stand-in interpreter: callAttr calls a function of that module in the python3 process.
 */
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;

    PyObject(Python python, String module) {
        this.python = python;
        this.module = module;
    }

    /** Calls module.name(*args), blocking until it returns; throws when the Python call raises.
     *  The arguments are strings, numbers and booleans; the result is not passed back (null). */
    public PyObject callAttr(String name, Object... args) {
        python.call(module, name, args);
        return null;
    }
}
