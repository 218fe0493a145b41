/*
 * Runs the pages-add-page-rules XSLT stage with the parameter list supplied by the caller.
 */
package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.List;

public class PagesAddRulesStage extends XslStage {
	
	private List<XslParameter> pageRules;

	public PagesAddRulesStage(List<XslParameter> pageRules, OxygenPDFChemistryOptions options) {
		super("pages-add-page-rules.xsl", options);
		this.pageRules = pageRules;
	}
	
	/**
	 * A null list, as buildPagesFragment returns when there are no rules, sets no parameters.
	 */
	@Override
	protected List<XslParameter> getParameters() throws TransformException {
		return pageRules;
	}
}
