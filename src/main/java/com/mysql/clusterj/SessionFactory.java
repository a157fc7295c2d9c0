package com.mysql.clusterj;

import java.util.List;
import java.util.Map;

/** A SessionFactory provides services to open, reconnect, and close sessions
 * to a single distributed cluster.
 */

public interface SessionFactory {

    /** Get a Session to use services such as find and delete.
     * This is a convenience method for getting a Session with the nodeId of the current node.
     * @return the Session
     */
    public Session getSession();

    /** Get a Session to use services such as find and delete.
     * @param nodeId the node id to use; can be null to specify the current node
     * @return the Session
     */
    public Session getSession(String nodeId);

    /** Get a Session to use services such as find and delete.
     * @param properties containing options and values
     * @return the Session
     */
    public Session getSession(Map properties);

    /** Get the counts of sessions in the connection pool.
     * @return a list of connection pool session counts
     */
    public List<Integer> getConnectionPoolSessionCounts();

    /** Atomically close all connections and all SessionFactories using the connection.
     * 
     */
    public void close();

    /** Reconnect to the currently configured cluster connection objects. If a connection is
     * in use, wait for it to be available, then close it and reopen it.
     * @param timeout the number of seconds to wait for each connection
     */
    public void reconnect(int timeout);

    /** Reconnect to the currently configured cluster connection objects. If a connection is
     * in use, wait for it to be available, then close it and reopen it.
     * A default timeout is used for each connection.
     */
    public void reconnect();

    /** Enum describing state of the SessionFactory
     */
    public enum State {
        /**
         * Code that compares states by number must use value, not ordinal(). Open has ordinal 0
         * but value 2, and Closed has ordinal 2 but value 0.
         */
        Open(2),
        Reconnecting(1),
        Closed(0);
        private State(int value) {
            this.value = value;
        }
        /**
         * This is fixed per constant by its constructor and never changes afterwards.
         */
        public final int value;
	};

    /** Get the current state of this SessionFactory.
     * @return the current state
     */
    public State currentState();

    /** Set the CPU ids for the receive threads. 
     * @param cpuids the CPU ids to use
     */
    public void setRecvThreadCPUids(short[] cpuids);

    /**
     * Returns the CPU ids set through setRecvThreadCPUids.
     */
    public short[] getRecvThreadCPUids();

    /** Set the receive thread activation threshold to control the number of receive threads in use.
     * 
     * @param threshold send requests with none received response in the main thread
     */
    public void setRecvThreadActivationThreshold(int threshold);

    /**
     * Returns the threshold set through setRecvThreadActivationThreshold.
     */
    public int getRecvThreadActivationThreshold();

    /** Drop all cached session instances and the associated meta data */
    public void dropSessionCache();
}
