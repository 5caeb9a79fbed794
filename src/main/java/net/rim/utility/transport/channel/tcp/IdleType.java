/*
 * Which direction of inactivity an idle timeout or idle event concerns.
 */
package net.rim.utility.transport.channel.tcp;

/**
 * Abstraction of the type of Idle state for a Channel connection.
 */
public enum IdleType {

    READ_IDLE,
    WRITE_IDLE,
    BOTH_IDLE,
}
