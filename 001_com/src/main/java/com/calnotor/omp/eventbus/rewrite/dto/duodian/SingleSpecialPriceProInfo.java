/*
 * Serializable holder that adds one material code and a long special price to the fields inherited
 * from DuodianBaseInfoDto.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;

public class SingleSpecialPriceProInfo extends DuodianBaseInfoDto implements Serializable {

	private static final long serialVersionUID = -387980326643090272L;
	String joinMaterialCode;
    /**
     * A primitive long, so an instance that is never given a price reads 0 rather than null.
     */
    long   specialPrice;
	
    
	public String getJoinMaterialCode() {
		return joinMaterialCode;
	}

	public void setJoinMaterialCode(String joinMaterialCode) {
		this.joinMaterialCode = joinMaterialCode;
	}

	public long getSpecialPrice() {
		return specialPrice;
	}

	public void setSpecialPrice(long specialPrice) {
		this.specialPrice = specialPrice;
	}

	
}
