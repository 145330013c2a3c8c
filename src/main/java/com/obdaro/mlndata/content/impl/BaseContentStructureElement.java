/*
 * Shared base for structure elements such as BaseCategory; it copies the common fields out of
 * ContentStructureElementData, converting order and live from their string forms. Subclasses add
 * their own fields and build their toString on toStringHelper, and elements sort by order, then by
 * id.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.ContentStructureElement;
import com.obdaro.mlndata.content.data.ContentStructureElementData;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import org.jetbrains.annotations.NotNull;

public abstract class BaseContentStructureElement implements ContentStructureElement {

    private String id;

    private String name;

    private int order;

    private String image;

    private String description;

    private boolean live;

    protected BaseContentStructureElement(ContentStructureElementData contentStructureElementData) {
        // A null id throws NullPointerException here, so getId and hashCode can rely on it.
        Preconditions.checkNotNull(contentStructureElementData.getId());
        this.id = contentStructureElementData.getId();
        this.name = contentStructureElementData.getName();
        // A missing order becomes -1 and so sorts ahead of non-negative orders; text that is not
        // an integer, such as "2a", throws NumberFormatException.
        this.order = Integer.parseInt(
                MoreObjects.firstNonNull(contentStructureElementData.getOrder(), "-1")
        );
        this.image = contentStructureElementData.getImage();
        this.description = contentStructureElementData.getDescription();
        this.live = StringUtils.testIntegerTruth(contentStructureElementData.getLive());
    }

    /**
     * Starts a toString with the shared fields so that subclasses append only their own, as
     * BaseCategory does.
     */
    protected MoreObjects.ToStringHelper toStringHelper(final ContentStructureElement element) {
        return MoreObjects.toStringHelper(element)
                .add("id", getId())
                .add("name", getName())
                .add("order", getOrder())
                .add("image", getImageUrl())
                .add("description", getDescription())
                .add("live", isLive());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public String getImageUrl() {
        return image;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(@NotNull ContentStructureElement other) {
        // Order decides first and ids, compared as strings, only break ties: orders 1 and 2
        // compare by order whatever their ids, while two elements with order 3 compare by id.
        return ComparisonChain.start()
                .compare(getOrder(), other.getOrder())
                .compare(getId(), other.getId())
                .result();
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
