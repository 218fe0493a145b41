/*
 * Runs the expand-entities-default-attrs XSLT stage with the given options and no stylesheet
 * parameters.
 */
package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

public class ExpandEntitiesStage extends XslStage {

  public ExpandEntitiesStage(OxygenPDFChemistryOptions options  ) {
		super("xmltofo-expand-entities-default-attrs.xsl", options);
	}
}
