/* Stand-in for the platform's data-set engine (kd.bos.algo): the kinds of join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
