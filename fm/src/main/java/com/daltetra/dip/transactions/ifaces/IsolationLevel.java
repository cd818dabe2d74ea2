/*
 * Chosen per read to trade consistency against waiting on the lock.
 */
package com.daltetra.dip.transactions.ifaces;

/**
 * ISOLATED reads hold a read lock for their whole life, so they never see a commit half-way.
 * YOLO reads take the lock per access only, and never wait for a transaction to start.
 */
public enum IsolationLevel {
    ISOLATED, YOLO
}
