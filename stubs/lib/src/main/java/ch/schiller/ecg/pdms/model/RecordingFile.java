// Stand-in for the maker's ECG data model library: a stored file of a recording (table RecordingFile).
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
public class RecordingFile extends UniqueEntity {

    @ManyToOne
    @JoinColumn(name = "FK_Recording")
    @XmlTransient
    private Recording recording;
    private String filename;
    @Enumerated(EnumType.STRING)
    private EFileFormat filetype;
    private long filesize;
    private ZonedDateTime lastModified;
    private String filehash;

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public EFileFormat getFiletype() {
        return filetype;
    }

    public void setFiletype(EFileFormat filetype) {
        this.filetype = filetype;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public ZonedDateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(ZonedDateTime lastModified) {
        this.lastModified = lastModified;
    }

    public String getFilehash() {
        return filehash;
    }

    public void setFilehash(String filehash) {
        this.filehash = filehash;
    }
}
