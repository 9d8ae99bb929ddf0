// Stand-in for the maker's licence model library: the options a licence can grant.
package ch.schiller.license.model;

public enum EOption {
    RestingEcg, ExerciseEcg, Spirometry, Export
}
