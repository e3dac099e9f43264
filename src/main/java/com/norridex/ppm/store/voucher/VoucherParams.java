/*
 * Carries the string fields of a voucher request as a mutable bean, with one getter and one setter
 * per field. Every field except agree starts out null until its setter is called.
 */
package com.norridex.ppm.store.voucher;

/**
 * <p>
 * The request bean class (parameter) for voucher request.
 * </p>
 */
public class VoucherParams {

    /**
     * This is the only field with a starting value, and setAgree can replace it.
     */
    private String agree = "agree";
    private String nama;
    private String nomor3;
    private String email;
    private String alamat;
    /**
     * Held as a String like the other fields, so no number format or range is checked here.
     */
    private String amount;
    private String tipeVoucher;
    private String jenisPembayaran;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAlamat() {
        return alamat;
    }

    public void setAlamat(String alamat) {
        this.alamat = alamat;
    }

    public String getAgree() {
        return agree;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNomor3() {
        return nomor3;
    }

    public void setNomor3(String nomor3) {
        this.nomor3 = nomor3;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTipeVoucher() {
        return tipeVoucher;
    }

    public void setTipeVoucher(String tipeVoucher) {
        this.tipeVoucher = tipeVoucher;
    }

    public String getJenisPembayaran() {
        return jenisPembayaran;
    }

    public void setJenisPembayaran(String jenisPembayaran) {
        this.jenisPembayaran = jenisPembayaran;
    }
}
