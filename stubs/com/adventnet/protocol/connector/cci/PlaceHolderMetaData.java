// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// what a placeholder in connection settings stands for, handed to the ProtocolContext lookup.
package com.adventnet.protocol.connector.cci;

public class PlaceHolderMetaData {
}
