package com.cyvitec.molang;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe variable storage for Molang expressions.
 * Uses ReadWriteLock for concurrent read access.
 * Supports a chained lookup (child -> parent) for inherited variables.
 */
public class MolangContext {
    /**
     * Guarded by lock. Holds local entries only; parent values are never copied in.
     */
    private final Map<String, Double> variables = new HashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final MolangContext parent;

    /**
     * Create a root context with no parent.
     */
    public MolangContext() {
        this(null);
    }

    /**
     * Create a context with an optional parent for variable inheritance.
     */
    public MolangContext(MolangContext parent) {
        this.parent = parent;
    }

    /**
     * Set a variable value.
     */
    public void set(String name, double value) {
        lock.writeLock().lock();
        try {
            variables.put(name, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get a variable value, searching up the parent chain if not found locally.
     */
    public double get(String name) {
        // The lock is released before the parent lookup, so a context only ever holds its own lock
        // and never two at once. A local entry shadows the parent's. A name found nowhere reads as
        // 0.0, so use has() to tell an unset variable from a stored zero.
        lock.readLock().lock();
        try {
            Double val = variables.get(name);
            if (val != null) {
                return val;
            }
        } finally {
            lock.readLock().unlock();
        }

        if (parent != null) {
            return parent.get(name);
        }
        return 0.0;
    }

    /**
     * Check if a variable exists in this context or any parent.
     */
    public boolean has(String name) {
        lock.readLock().lock();
        try {
            if (variables.containsKey(name)) {
                return true;
            }
        } finally {
            lock.readLock().unlock();
        }

        if (parent != null) {
            return parent.has(name);
        }
        return false;
    }

    /**
     * Clear all local variables (does not clear parent).
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            variables.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Set multiple variables at once.
     */
    public void setAll(Map<String, Double> map) {
        // Every entry is written under one write lock, so readers see either none of the map or
        // all of it.
        lock.writeLock().lock();
        try {
            variables.putAll(map);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get a snapshot of all local variables.
     */
    public Map<String, Double> snapshot() {
        // The copy holds local entries only, and later changes to this context do not show in it.
        lock.readLock().lock();
        try {
            return new HashMap<>(variables);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get the parent context, or null if root.
     */
    public MolangContext getParent() {
        return parent;
    }
}
