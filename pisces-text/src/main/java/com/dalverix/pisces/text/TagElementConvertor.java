/*
 * Builds a pool of tag rules from textconfig.xml at construction, keyed by tag id. getTagElement
 * then turns a parsed tag into a live object. It looks up the rule, checks the supplied attributes
 * and child tags against the rule strings, instantiates the configured class, and calls the init
 * hooks that apply to it. A failure at any step throws a PiscesTextException that carries the tag
 * and path.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.collection.KeyValue;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.pisces.APiscesTransformer;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The Pisces Text TagElementConvertor provide a method to get tag handle from
 * class
 * 
 * @see TagInfoBean
 */
public class TagElementConvertor {

    /**
     * Holds keys that are either a plain tag id or "mid.tag".
     */
    private HashMap tagPool = new HashMap(10);

    public static final String _TAG_LOCATION = "com/dalverix/pisces/text/textconfig.xml";

    /**
     * The constructor reads the whole tag file, so a missing file fails here through
     * TagRepositoryConfig.
     */
    public TagElementConvertor() throws PiscesTextException {
	TagRepositoryConfig tagConfig = new TagRepositoryConfig(_TAG_LOCATION);
	String[] ids = tagConfig.getTagIDS();
	// A non-null return names the repeated id, and the constructor throws before any entry is
	// stored.
	String duplicated = PiscesUtil.isDuplicate(ids);
	if (duplicated != null) {
	    throw new PiscesTextException(PiscesTextException.DUPLICATE_TAG_FILE, new String[] {
		    duplicated, _TAG_LOCATION });
	}
	for (int i = 0; i < ids.length; i++) {
	    setTagInfo(ids[i], tagConfig.getTagAttributes(ids[i]));
	}
    }

    /**
     * get tag handle from this class
     * 
     * @param mid
     * @param tag
     * @return fake tag is not exist;
     * @throws PiscesTextException
     */
    public Object getTagElement(String mid, String tag, Properties attributes, List children, String path) throws PiscesException {

	// A "mid.tag" entry wins over the plain tag entry; both get the same checks and init.
	TagInfoBean bean = (TagInfoBean) tagPool.get(convertKey(mid, tag));

	if (bean == null) {
	    bean = (TagInfoBean) tagPool.get(tag);
	}
	if (bean == null) {
	    throw new PiscesTextException(PiscesTextException.TAG_NODEFINE, new String[] { tag,
		    path });
	}
	if (!validateAttributes(bean.getAttributes(), attributes)) {
	    throw new PiscesTextException(PiscesTextException.TAG_ATTRIBUTE_MISS, new String[] {
		    tag, bean.getAttributes(), path });
	}
	if (!validateChildren(bean.getChildren(), children)) {
	    throw new PiscesTextException(PiscesTextException.TAG_CHILDREN_NOT_ALLOW, new String[] {
		    tag, bean.getChildren(), path });
	}
	Object result = ClassUtil.newInstance(bean.getClassName());
	if (result == null) {
	    throw new PiscesTextException(PiscesTextException.CLS_NOFIND, new String[] {
		    bean.getClassName(), tag, path });
	}

	// The three instanceof checks are independent, so an object implementing several types gets
	// each init in turn, and a PiscesTextElement is validated only after its init.
	if (result instanceof APiscesTransformer) {
	    ((APiscesTransformer) result).init(attributes);
	}
	if (result instanceof PiscesTextElement) {
	    ((PiscesTextElement) result).init(attributes);
	    ((PiscesTextElement) result).validate();
	}
	if (result instanceof TextHandler) {
	    ((TextHandler) result).init(attributes);
	}
	return result;
    }

    /**
     * The rule string uses "/" for OR and ";" for AND. For example "a;b/c" passes when both a and
     * b are set, or when c is set. A null rule accepts anything, while a rule against null
     * properties fails.
     */
    private boolean validateAttributes(String attributes, Properties proAttributes)
	    throws PiscesTextException {

	if (attributes == null) {
	    return true;
	}
	if (proAttributes == null) {
	    return false;
	}
	String[] musts = attributes.split("/"); // or
	boolean find;
	for (int i = 0; i < musts.length; i++) {
	    String[] mustTmp = musts[i].split(";"); // and
	    find = true;
	    for (int j = 0; j < mustTmp.length; j++) {
		if (proAttributes.get(mustTmp[j]) == null) {
		    find = false;
		    break;
		}
	    }
	    if (find) {
		return true;
	    }
	}
	return false;
    }

    /*
     * validate children is filled correct by xml
     */
    private boolean validateChildren(String children, List proChildren) {

	// An empty or null rule means the tag may have no children at all.
	if (children == null || children.equals("")) {
	    if (proChildren == null || proChildren.size() == 0) {
		return true;
	    }
	    return false;
	}
	// When the child list is null, a non-empty rule still passes.
	if (proChildren == null) {
	    return true;
	}
	// Each child must match at least one "tag@attribute" alternative. For example, with
	// "field@id/record@ref" a field child carrying id passes, but a field child without id makes
	// the whole check fail.
	String[] musts = children.split("/"); // or
	String[] mustsTA = null;
	KeyValue temp = null;
	String tag = null;
	Properties childAtt = null;
	for (int j = 0; j < proChildren.size(); j++) {
	    temp = (KeyValue) proChildren.get(j);
	    tag = (String) temp.getKey();
	    childAtt = (Properties) temp.getValue();
	    boolean find = false;
	    for (int i = 0; i < musts.length; i++) {
		mustsTA = musts[i].split("@"); // tag@attribute
		if (tag.equals(mustsTA[0]) && childAtt.getProperty(mustsTA[1]) != null) {
		    find = true;
		    break;
		}
	    }
	    if (!find) {
		return false;
	    }
	}
	return true;
    }

    /**
     * This overload stores under a "mid.tag" key, which getTagElement prefers over the plain
     * entry.
     */
    protected void setTagInfo(String mid, String tag, Properties tbi) throws PiscesTextException {
	TagInfoBean bean = new TagInfoBean();
	bean.init(tbi);

	tagPool.put(convertKey(mid, tag), bean);
    }

    /**
     * The constructor uses this overload, so tags from the file are stored under plain ids.
     */
    private void setTagInfo(String tag, Properties tbi) throws PiscesTextException {
	TagInfoBean bean = new TagInfoBean();
	bean.init(tbi);
	tagPool.put(tag, bean);
    }

    private String convertKey(String mid, String tag) {
	return mid + "." + tag;
    }

    public String getTagLoaction() {
	return _TAG_LOCATION;
    }
}
