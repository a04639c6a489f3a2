/*
 * Holds one applicant's certificate request data as public fields. AlmeVex fills it from
 * the issuing form and passes it to CAHandler, and cloneObject() makes a copy with fresh String
 * instances.
 */
package almevex;

//-----------------------------------------------------------------------------------
/** Klasa CertUserData.
*/
public class CertUserData {

  public String firstName = null;
  public String secondName = null;
  public String email = null;
  public String province = null;
  public String country = null;
  public String organisation = null;
  public String organisationUnit = null; // opcionalno
  public String commonName = null;
  public String password = null;
  /**
   * AlmeVex sets 0 when the form's key option is exactly osobno, and 1 for any other
   * value.
   */
  public int optionForPrivateKey; // 0 - osobno, 1 - ostale opcije
  /**
   * AlmeVex never assigns this, so along that path it keeps the default 0.
   */
  public long certValidInDays;

  // Konstruktor
  public CertUserData() {
    // Repeats the null initialisers of the declarations; firstName and secondName rely on their
    // declarations alone.
    email = null;
    province = null;
    country = null;
    organisation = null;
    organisationUnit = null;
    commonName = null;
    password = null;
  }

  //----------------------------------------------------------------------------------
  /** Metoda - cloneObject(). Služi za kloniranje objekta.
   *  @return CertUserData
   */
  public CertUserData cloneObject() {
    CertUserData newCertUserData = new CertUserData();
    // new String(null) throws NullPointerException, so every String field, including the optional
    // organisationUnit, must be non-null before this copy is made.
    newCertUserData.firstName = new String(this.firstName);
    newCertUserData.secondName = new String(this.secondName);
    newCertUserData.email = new String(this.email);
    newCertUserData.province = new String(this.province);
    newCertUserData.country = new String(this.country);
    newCertUserData.commonName = new String(this.commonName);
    newCertUserData.organisation = new String(this.organisation);
    newCertUserData.organisationUnit = new String(this.organisationUnit);
    newCertUserData.password = new String(this.password);
    newCertUserData.optionForPrivateKey = this.optionForPrivateKey;
    newCertUserData.certValidInDays = this.certValidInDays;
    return newCertUserData;
  }
}
