/*
 * Kinds of metadata object; MetaSchemaUtil.getHashId hashes a constant's name, so renaming one
 * changes ids.
 */
package kd.isc.iscb.util.connector.server;

public enum MetaType {
    Entity, Table, View, Query, Service
}
