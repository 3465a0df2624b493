package cn.quaravio.silk.db.entity;

/**
 * What initKeyStore and initAgentKeyStore hand back to JavaScript, as JSON (field names are the
 * JSON keys): the DOE user key's label, its ECC and SM2 public keys, and the local AES key
 * encrypted with the user key.
 */
public class KeyStoreResult {
    private String userKeyLabel;
    private String eccPubKey;
    private String sm2PubKey;
    private String encryptAesKey;

    public KeyStoreResult(String userKeyLabel, String eccPubKey, String sm2PubKey, String encryptAesKey) {
        this.userKeyLabel = userKeyLabel;
        this.eccPubKey = eccPubKey;
        this.sm2PubKey = sm2PubKey;
        this.encryptAesKey = encryptAesKey;
    }
}
