/*
 * An empty serializable class with no fields or methods.
 */
package com.caltaza.unitest;

class CactusFinish implements java.io.Serializable{
}
