/*
 * values() yields the three constants in declaration order, with ordinals 0 to 2.
 */
package com.drarano.mydlink.util;

/**
 * The relay connection modes TunnelWorker tries, in this order.
 */
public enum ConnectionMode {
	Legacy20472048, HttpTunnel, Legacy44380
}
