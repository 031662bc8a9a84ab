package assist.taxiguardianpro.android;

/**
 * Estructura que contiene la información de una empresa
 */
public class PartnerCompany {
	
	/**
	 * El ID de la empresa
	 */
	private int partnerCompanyID;
	
	public int getPartnerCompanyID() {
		return partnerCompanyID;
	}

	public void setPartnerCompanyID(int partnerCompanyID) {
		this.partnerCompanyID = partnerCompanyID;
	}

	public String getPartnerCompanyName() {
		return partnerCompanyName;
	}

	public void setPartnerCompanyName(String partnerCompanyName) {
		this.partnerCompanyName = partnerCompanyName;
	}

	/**
	 * EL nombre de la empresa
	 */
	private String partnerCompanyName;

	/**
	 * Constructor de la clase
	 * @param id Id de la empresa
	 * @param name EL nombre de la empresa
	 */

	public PartnerCompany(int id, String name) {
		// A null name is stored as given.
		partnerCompanyID = id;
		partnerCompanyName = name;
	} 	
}
