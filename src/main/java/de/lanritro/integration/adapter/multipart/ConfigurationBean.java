/*
 * Carries the two settings of the multipart reader. The AdapterParameter annotations describe each
 * field to the host. Get Document uses index to pick one part, and both operations use toXML to
 * choose the output form.
 */
package de.lanritro.integration.adapter.multipart;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {
	
	
	/**
	 * Zero-based: 1 selects the second part. With 3 parts, index 3 or higher yields an error
	 * document.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName="index", 
			description="Index of specific part of document(starts from 0)", optional=true,defaultValue="0")
	private int index;
	
	@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName="toXML", 
			description="Return an XML document, that contains all headers as elements and content of body part as text encoded in Base64", 
			optional=true,defaultValue="false")
	private boolean toXML;

	

	

	public boolean isToXML() {
		return toXML;
	}

	public void setToXML(boolean toXML) {
		this.toXML = toXML;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	

}
