/*
 * An empty serializable marker that UniTestCase writes to end its result streams.
 */
package com.caltaza.unitest;

class Finish implements java.io.Serializable{
}
