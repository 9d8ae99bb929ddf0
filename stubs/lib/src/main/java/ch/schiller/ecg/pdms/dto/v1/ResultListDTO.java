// Stand-in for the maker's ECG DTO library: the rows of a patient or recording search.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.SimpleRecording;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resultlist")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultListDTO {

    @XmlElement(name = "result")
    private final List<ResultDTO> results = new ArrayList<>();

    public void addResult(ResultDTO result) {
        results.add(result);
    }

    public void addResult(int index, ResultDTO result) {
        results.add(index, result);
    }

    public ResultDTO getResult(int index) {
        return results.get(index);
    }

    public void removeResult(int index) {
        results.remove(index);
    }

    public int indexOf(ResultDTO result) {
        return results.indexOf(result);
    }

    /** The patients of the rows that have one. */
    public List<SimplePatient> getPatientList() {
        return results.stream().map(ResultDTO::getPatient).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The recordings of the rows that have one, each below its row's patient. */
    public List<SimpleRecording> getRecordingList() {
        List<SimpleRecording> recordings = new ArrayList<>();
        for (ResultDTO result : results) {
            if (result.getRecording() != null) {
                result.getRecording().setPatient(result.getPatient());
                recordings.add(result.getRecording());
            }
        }
        return recordings;
    }
}
