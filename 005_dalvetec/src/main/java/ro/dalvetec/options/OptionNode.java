package ro.dalvetec.options;

/**
 * A node of the options tree: an options page or a group of pages.
 */
public interface OptionNode extends TreeNode {
}
