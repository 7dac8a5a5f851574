/*
 * Matches path segments against registered patterns kept as a tree of nodes, one node per segment,
 * where a "*" node stands for any one segment. match records the segments consumed by "*" in the
 * wildcards list.
 */
package com.priravel.browser.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Have the similar functions of {@link android.content.UriMatcher UriMatcher}.<br>
 * Path segments form a tree; a "*" segment matches any single segment.
 */
class UriMatcher2 {

    private Node root;

    /**
     * Cleared at the start of each match, so it holds only the latest match's wildcard segments,
     * in path order.
     */
    private ArrayList<String> wildcards;

    public UriMatcher2() {
        wildcards = new ArrayList<>();
        root = new Node();
    }

    static class Node {
        private HashMap<String, Node> children;
        /**
         * -1 means no code is registered here, which is what match returns when a path ends on an
         * intermediate node.
         */
        private int value;

        private Node() {
            value = -1;
        }

        Node getOrCreateChild(String path) {
            if (children == null) {
                children = new HashMap<>();
            }
            Node result = children.get(path);
            if (result == null) {
                result = new Node();
                children.put(path, result);
            }
            return result;
        }

        Node getChild(String path) {
            if (children == null) {
                return null;
            }
            return children.get(path);
        }

        int getValue() {
            return value;
        }

        void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Registers a code to return when matching the corresponding path.<br>
     * The pattern can leave wildcards to be matched later.
     */
    public void register(String uriPattern, int code) {
        // Registering the same pattern again overwrites its earlier code.
        String[] pieces = Path.splitPath(uriPattern);
        Node current = root;
        for (int i = 0; i < pieces.length; i++) {
            current = current.getOrCreateChild(pieces[i]);
        }
        current.setValue(code);
    }

    public int match(Path uri) {
        String[] nodes = uri.getSegments();
        wildcards.clear();
        Node node = root;
        for (int i = 0; i < nodes.length; i++) {
            String name = nodes[i];
            Node child = node.getChild(name);
            if (child != null) {
                node = child;
                continue;
            }
            child = node.getChild("*");
            if (child != null) {
                node = child;
                wildcards.add(name);
                continue;
            }
            return -1;
        }
        return node.getValue();
    }
}
