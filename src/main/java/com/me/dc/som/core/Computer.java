package com.me.dc.som.core;

/**
 * A computer as the agent and the scope of management name it: its name, the NetBIOS name of its
 * domain, its customer, the unique value the agent reports and the OS platform. The managed-computer
 * lookups find its Resource row from these.
 */
public class Computer {

    private String name;
    private String domainNetBiosName;
    private Long customerId;
    private String uniqueValue;
    private Integer osPlatForm;

    public Computer(String name, String domainNetBiosName, Long customerId, String uniqueValue) {
        this(name, domainNetBiosName, customerId, uniqueValue, null);
    }

    public Computer(String name, String domainNetBiosName, Long customerId, String uniqueValue, Integer osPlatForm) {
        this.name = name;
        this.domainNetBiosName = domainNetBiosName;
        this.customerId = customerId;
        this.uniqueValue = uniqueValue;
        this.osPlatForm = osPlatForm;
    }

    public String getName() {
        return name;
    }

    public String getDomainNetBiosName() {
        return domainNetBiosName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getUniqueValue() {
        return uniqueValue;
    }

    public Integer getOsPlatForm() {
        return osPlatForm;
    }

    public void setOsPlatForm(Integer osPlatForm) {
        this.osPlatForm = osPlatForm;
    }

    @Override
    public String toString() {
        return "Computer[name=" + name + ", domain=" + domainNetBiosName + ", customerId=" + customerId + ", uniqueValue=" + uniqueValue + ", osPlatForm=" + osPlatForm + "]";
    }
}
