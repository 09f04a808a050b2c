/*
 * Creates the NodeML that NodeMLAdapter trains and queries over a given ClientDomInfo.
 */
package edu.cmu.smartwrap.capstone11;

public interface NodeMLFactory {
    public NodeML createNodeML(ClientDomInfo cdi);
}
