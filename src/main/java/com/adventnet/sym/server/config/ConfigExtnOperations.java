package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * The steps a configuration handler adds around the generic persist and delete of a collection
 * (ConfigRequestHandler calls them after the common handling), e.g. to move uploaded files.
 */
public interface ConfigExtnOperations {

    Properties persistCollectionPostHandling(Properties collectionProps);

    Properties persistModifiedCollectionPreHandling(Properties collectionProps);

    Properties persistModifiedCollectionPostHandling(Properties collectionProps);

    /** Nothing to do after a delete unless the handler has files or logs of its own to remove. */
    default void deleteCollectionPostHandling(Long collectionId) {
    }
}
