/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.StandardTemplateType;

import java.util.ArrayList;
import java.util.List;

/** The input of template creation: images, or ISO finger templates, each with a copy of its descriptor. */
public class ImageCollection extends Handle {

	static class Entry {
		final long sampleId;
		final Image image;
		final byte[] isoTemplate;
		final ImageDescriptor descriptor;

		Entry(long sampleId, Image image, byte[] isoTemplate, ImageDescriptor descriptor) {
			this.sampleId = sampleId;
			this.image = image;
			this.isoTemplate = isoTemplate;
			this.descriptor = new ImageDescriptor(descriptor);
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public void addImage(long sampleId, Image image, ImageDescriptor descriptor) throws CustomException {
		image.getWidth();
		entries.add(new Entry(sampleId, image, null, descriptor));
	}

	/** An ISO 19794-2:2005 finger minutiae record (StandardTemplateType.IsoRecord). */
	public void addStandardFingerTemplate(long sampleId, Blob template, StandardTemplateType type, ImageDescriptor descriptor)
			throws CustomException {
		if (type != StandardTemplateType.IsoRecord) {
			throw new CustomException("Unsupported standard template type: " + type);
		}
		entries.add(new Entry(sampleId, null, template.getData().clone(), descriptor));
	}

	/** Disposes the descriptor copies of its entries with it. */
	@Override
	public synchronized void dispose() {
		for (Entry entry : entries) {
			entry.descriptor.dispose();
		}
		super.dispose();
	}

	List<Entry> entries() {
		return entries;
	}

	/** A copy of the descriptor of an entry, with the results of template creation; the caller disposes it. */
	public ImageDescriptor getImageDescriptor(Modality modality, Instance instance, long sampleId) throws CustomException {
		for (Entry entry : entries) {
			if (entry.sampleId == sampleId && entry.descriptor.getModality() == modality
					&& entry.descriptor.getInstance() == instance) {
				return new ImageDescriptor(entry.descriptor);
			}
		}
		throw new CustomException("No " + modality + " entry " + sampleId + " for " + instance);
	}
}
